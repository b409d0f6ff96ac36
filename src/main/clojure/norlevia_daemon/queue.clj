;; Keeps messages for each client in durable on-disk queues under a cache directory, with one queue
;; set for pending messages and one for handed-out ones. init must run first, because both atoms
;; stay nil until it fills them. A message goes in with add-message!, and get-message! later moves
;; it into the active set under its uuid.
(ns norlevia-daemon.queue
  (:require [durable-queue :as q]
            [clj-uuid :as uuid]
            [me.raynes.fs :as fs]
            [taoensso.timbre :as t]
            [norlevia-daemon.util :refer [get-now str->base64]]))

;; Holds the queue set of pending messages, where each client's queue is named by the client.
(def messages (atom nil))

(def active-messages (atom nil))

;; Creates the path and any missing parents, but only when it is not already a directory.
(defn ensure-dir [path]
  (if (not (fs/directory? path)) (fs/mkdirs path)))

(defn init
  [cache-dir]
  (let [messages-dir (str cache-dir "/messages")
        active-messages-dir (str cache-dir "/active")
  ]
    (ensure-dir messages-dir)
    (ensure-dir active-messages-dir)
    (reset! messages (q/queues messages-dir {}))
    (reset! active-messages (q/queues active-messages-dir {}))))

(defn redact-message
  [m]
  ;; Keeps only :client, :uuid and :timestamp of each value, so :data is left out; the result is a
  ;; lazy seq of pairs, not a map.
  (map (fn [[k v]] [k (select-keys v #{:client :uuid :timestamp})]) m))

(defn add-message!
  "Adds a message and signature to the queue of a specific client and returns a
  UUID"
  [client message]
  ;; The caller gets the UUID object, while the queued map holds its string form.
  (let [u (uuid/v4)]
    (t/info "adding message" u "for client" client)
    (dosync
     (q/put! @messages client {:data message
                               :uuid (str u)
                               :client client
                               :timestamp (java.util.Date.)}))
    u))

(defn get-message!
  "Try to get a message for a specific client from the queue. If there are no
  messages in the queue, return nil.

  If a message exists, add it to the active-messages queue with its uuid as
  key. This enables us to find it when we get a reply from a client."
  [client]
  ;; A timeout of 0 returns at once, and the nil timeout value sends an empty queue to the nil
  ;; branch.
  (if-let [task (q/take! @messages client 0 nil)]
    (let [message  @task
          u (:uuid message)
         ]
      (t/info "moving message" u "to active messages")
      (q/put! @active-messages (str u) message)
      message)
    nil))
