;; Checks that a queued message reaches its client once, that it outlives a second init over the
;; same folder, and that redacting drops its data.
(ns norlevia-daemon.queue-test
  (:require [clojure.test :refer :all]
            [me.raynes.fs :as fs]
            [norlevia-daemon.queue :as queue]))

(deftest messages-are-handed-out-once-and-outlive-init
  (let [dir (str (fs/temp-dir "queue-test"))]
    (queue/init dir)
    (let [u (queue/add-message! "alice" "hello")]
      (is (= ["hello" "alice" (str u)] ((juxt :data :client :uuid) (queue/get-message! "alice")))))
    (is (nil? (queue/get-message! "alice")))
    (queue/add-message! "alice" "kept")
    ;; A second init over the same dir must still find the message left on disk.
    (queue/init dir)
    (is (= "kept" (:data (queue/get-message! "alice"))))))

(deftest redacting-drops-data
  (is (= [["u" {:client "alice" :uuid "u"}]]
         (queue/redact-message {"u" {:data "secret" :client "alice" :uuid "u"}}))))
