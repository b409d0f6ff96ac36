;; Runs the server on a free port over a temporary queue and drives it with Java's WebSocket
;; client. Queued messages arrive as YAML, a second connection replaces the first, and plain HTTP
;; requests get 401 and 404. Each connection fills its own blocking queue with text frames and a
;; "closed" marker.
(ns norlevia-daemon.server-test
  (:require [clojure.test :refer :all]
            [clj-yaml.core :as yaml]
            [me.raynes.fs :as fs]
            [norlevia-daemon.data :as data]
            [norlevia-daemon.queue :as queue]
            [norlevia-daemon.server :as server])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest HttpResponse$BodyHandlers WebSocket$Listener)
           (java.util.concurrent LinkedBlockingQueue TimeUnit)))

;; The header names the client. Calling request 1 in onText asks for the next frame; without it the
;; listener gets no more.
(defn- connect [^HttpClient http port cn ^LinkedBlockingQueue received]
  (-> (.newWebSocketBuilder http)
      (.header "x-ssl-client-cn" cn)
      (.buildAsync (URI. (str "ws://localhost:" port "/ws"))
                   (reify WebSocket$Listener
                     (onText [_ ws text _] (.put received (str text)) (.request ws 1) nil)
                     (onClose [_ _ _ _] (.put received "closed") nil)))
      .join))

(deftest clients-receive-their-queued-messages-as-yaml
  (let [port (with-open [s (java.net.ServerSocket. 0)] (.getLocalPort s))
        stop (do (queue/init (str (fs/temp-dir "server-test"))) (server/run {:port port}))
        http (HttpClient/newHttpClient)
        first-client (LinkedBlockingQueue.)
        second-client (LinkedBlockingQueue.)
        next-data #(:data (yaml/parse-string (.poll ^LinkedBlockingQueue % 5 TimeUnit/SECONDS)))]
    (try
      (queue/add-message! "alice" "before")
      (connect http port "alice" first-client)
      (is (= "before" (next-data first-client)))
      ;; Java's HttpClient sends a user agent containing Java, and the server records it for the
      ;; client.
      (is (re-find #"Java" (:user-agent (data/get-client "alice"))))
      (queue/add-message! "alice" "after")
      (data/refresh-client! "alice")
      (is (= "after" (next-data first-client)))
      (testing "a second connection of the client replaces the first"
        (let [first-channel (:channel (data/get-client "alice"))]
          (connect http port "alice" second-client)
          (is (= "closed" (.poll first-client 5 TimeUnit/SECONDS)))
          ;; the first connection's push loop runs out on its next pass
          (Thread/sleep 1000)
          (testing "a message taken by a push loop on the closed connection stays queued"
            (queue/add-message! "alice" "kept")
            @(data/spawn-push-messages "alice" first-channel)
            (data/refresh-client! "alice")
            (is (= "kept" (next-data second-client))))
          (queue/add-message! "alice" "again")
          (data/refresh-client! "alice")
          (is (= "again" (next-data second-client)))))
      ;; /ws without a WebSocket upgrade answers 401, and any other path answers 404.
      (is (= [401 404] (for [path ["/ws" "/other"]]
                         (.statusCode (.send http (.build (HttpRequest/newBuilder (URI. (str "http://localhost:" port path))))
                                             (HttpResponse$BodyHandlers/discarding))))))
      (finally (stop)))))
