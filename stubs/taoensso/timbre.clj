;; Stand-in for taoensso.timbre, which no registry here serves: the level and output settings and
;; the logging macros the daemon calls, printing one line per call at or above the level set.
(ns taoensso.timbre
  (:require [clojure.string :as str]))

(def ^:private levels {:trace 0 :debug 1 :info 2 :error 3})

(def ^:private ansi {:red 31 :green 32 :blue 34})

(defn color-str [color & xs] (str "\u001b[" (ansi color) "m" (apply str xs) "\u001b[0m"))

(defn default-output-fn [{:keys [level timestamp_ msg_]}]
  (str @timestamp_ " " (str/upper-case (name level)) " " @msg_))

(def config (atom {:level :info :output-fn default-output-fn}))

(defn merge-config! [m] (swap! config merge m))

(defn set-level! [level] (swap! config assoc :level level))

(defn log! [level args]
  (let [{min-level :level output-fn :output-fn} @config]
    (when (>= (levels level) (levels min-level))
      (println (output-fn {:level level
                           :timestamp_ (delay (.format (java.text.SimpleDateFormat. "yyyy-MM-dd HH:mm:ss.SSS")
                                                       (java.util.Date.)))
                           :msg_ (delay (str/join " " args))})))))

(defmacro trace [& args] `(log! :trace [~@args]))
(defmacro info [& args] `(log! :info [~@args]))
(defmacro error [& args] `(log! :error [~@args]))
