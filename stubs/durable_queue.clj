;; Stand-in for durable-queue, which no registry here serves: each queue is a folder under the
;; queue set's dir, and each task an EDN file in it, so tasks outlive a restart in put order.
(ns durable-queue
  (:require [clojure.edn :as edn]
            [clojure.java.io :as io])
  (:import (java.net URLEncoder)))

(def ^:private lock (Object.))

(defn queues [dir opts] {:dir dir})

(defn- queue-dir [qs q-name]
  ;; any string is made a safe folder name, "." and ".." included
  (io/file (:dir qs) (-> (URLEncoder/encode (str q-name) "UTF-8")
                         (.replace "." "%2E")
                         (.replace "*" "%2A"))))

(defn- task-files [qs q-name]
  (sort (.listFiles (queue-dir qs q-name))))

(defn put! [qs q-name task]
  (locking lock
    (let [last-file (last (task-files qs q-name))
          n (if last-file (inc (Long/parseLong (.getName ^java.io.File last-file))) 0)
          f (io/file (queue-dir qs q-name) (format "%019d" n))]
      (io/make-parents f)
      (spit f (pr-str task))
      true)))

(defn take!
  "The oldest task of the queue, as a deref-able, removed from disk; timeout-val when the queue
  stays empty for timeout ms."
  [qs q-name timeout timeout-val]
  (let [deadline (+ (System/currentTimeMillis) timeout)]
    (loop []
      (if-let [task (locking lock
                      (when-let [f (first (task-files qs q-name))]
                        (let [task (edn/read-string (slurp f))]
                          (io/delete-file f)
                          (delay task))))]
        task
        (if (< (System/currentTimeMillis) deadline)
          (do (Thread/sleep 10) (recur))
          timeout-val)))))
