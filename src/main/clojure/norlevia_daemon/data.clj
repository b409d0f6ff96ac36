;; Keeps a registry of connected clients, each a Client record holding its http-kit channel and a
;; ref of its last refresh time. Refreshing a client writes that ref, and the ref's watch starts a
;; background loop that sends the client's queued messages over its channel as YAML. A client must
;; be added before refreshing it has any effect.
(ns norlevia-daemon.data
  (:use org.httpkit.server)
  (:require [norlevia-daemon.queue :refer [get-message! messages]]
            [durable-queue :as q]
            [taoensso.timbre :as t]
            [clj-yaml.core :as yaml]))

(def options (atom nil))

(defrecord Client [channel ip timestamp user-agent ref])
(def clients (atom {}))

(defn get-client
  [client]
  (get @clients client))

(defn spawn-push-messages
  [client channel]
  ;; pushes all available messages in the client's queue.
  ;; Returns a future, which can be cancelled

  (future
    ;; Each pass waits 500 ms, then sends one message; the loop ends once get-message! yields nil,
    ;; or once a send fails, putting the message back in the client's queue.
    (loop []
      (Thread/sleep 500)
      (t/trace "running fetch message loop for" client)
      (when-let [m (get-message! client)]
        (if m
          (do
            (t/info "sending message" (:uuid m) "to client" client)
            (if (send! channel (yaml/generate-string m))
              (recur)
              (q/put! @messages client m)))
          (t/trace "killing fetch message loop for" client))))))

(defn refresh-client!
  [client]
  (if-let [c (get-client client)]
    (dosync
     ;; The new Date triggers the watch set in add-client!, which starts a push loop.
     (ref-set (get c :ref) (java.util.Date.)))
  nil))

(defn add-client!
  "Add a new client to the list of connected clients"
  [client {:keys [channel ip user-agent]}]

  (let [r (ref (java.util.Date.))
        c (map->Client {:channel channel
                        :ip ip
                        :timestamp (java.util.Date.)
                        :user-agent user-agent
                        :ref r})]
    ;; The watch ignores the old and new values, so every write to the ref starts a push loop.
    (add-watch r :watch (fn [k r oldval newval]
                          (t/trace "running watch function for" client ", ref is" r)
                          (spawn-push-messages client channel)))
    (swap! clients assoc client c)))

(defn remove-client!
  [client]
  (swap! clients dissoc client))
