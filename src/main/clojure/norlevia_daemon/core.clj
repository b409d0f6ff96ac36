;; Parses the command line, then either prints usage and exits 0, reports parse errors and exits 1,
;; or starts the daemon. Starting runs four steps in order: set up logging, initialise the
;; persistent queue directory, load the public keyring, then hand all options to the server.
;; Logging comes first so the trace of options and any queue messages are emitted.
(ns norlevia-daemon.core
  (:use [norlevia-daemon.logging])
  (:require [clojure.tools.cli :refer [parse-opts]]
            [clj-yaml.core :as yaml]
            [taoensso.timbre :as t]
            [norlevia-daemon.pgp :refer [load-keyring]]
            [norlevia-daemon.queue :as queue]
            [norlevia-daemon.server :as server])
  (:gen-class))

;; Port checks are exclusive, so 1 through 65535 pass. Each repeated -v adds one to the default 0,
;; so "-vvv" gives verbosity 3.
(def cli-options
  [["-d" "--development" "Run server in development mode"
    :default false]
   ["-p" "--port PORT" "Port"
    :id :port
    :default 9090
    :parse-fn #(Integer/parseInt %)
    :validate [#(< 0 % 0x10000) "Must be a number between 0 and 65536"]]
   ["-n" "--nrepl PORT" "nrepl port"
    :id :nrepl-port
    :default nil
    :parse-fn #(if (not (nil? %))
                 (Integer/parseInt %)
                 nil)
    :validate [#(or (nil? %) (< 0 % 0x10000)) "Must be a number between 0 and 65536"]]
   ["-v" nil "Verbosity level"
    :id :verbosity
    :default 0
    :assoc-fn (fn [m k _] (update-in m [k] inc))]
   ["-k" "--keyring KEYRING" "GPG keyring file"
    :id :keyring
    :default "~/.gnupg/pubring.gpg"]
   ["-q" "--queue-dir PATH" "Dir to use for persistent queue"
   :id :queue-dir
   :default "/var/spool/norlevia-daemon"]
   ["-c" "--color" "Enable color in output"
    :id :color
    :default false]
   ["-h" "--help"]])

(defn usage [options-summary]
  (->> ["Norlevia.com websocket daemon"
        ""
        "Usage: norlevia-daemon [options]"
        ""
        "Options:"
        options-summary]
       (clojure.string/join \newline)))

;; Prints any message parts joined by spaces, then ends the JVM with the given status.
(defn exit [status & msg]
  (when msg
    (apply println msg))
  (System/exit status)
  nil)

(defn run [arguments options]
  (norlevia-daemon.logging/start (:verbosity options) (:color options))
  (t/trace "starting with options:" options)
  (queue/init (:queue-dir options))
  (load-keyring (:keyring options))
  (server/run options))

;; Each error is put on its own tab-indented bullet line before exiting with status 1.
(defn print-errors-and-exit [errors]
  (t/error "The following errors occurred while parsing arguments: "
           \newline
           (clojure.string/join \newline (map #(str \tab "* " %) errors)))
  (exit 1))

(defn -main
  "I don't do a whole lot ... yet."
  [& args]

  (let [{:keys [arguments errors summary] :as parsed-opts} (parse-opts args cli-options)
        options (:options parsed-opts)]

    ;; Help is checked before errors, so -h prints usage even when other options fail to parse.
    (cond
     ; Handle help and error conditions
     (:help options) (exit 0 (usage summary))
     errors          (print-errors-and-exit errors)
     ; Execute program with options
     :else           (run arguments options))))
