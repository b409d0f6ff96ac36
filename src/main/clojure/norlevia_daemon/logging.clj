;; Sets timbre's level from the -v count (0 info, 1 debug, 2 or more trace) and, with colour on,
;; prints each line's level in an ANSI colour.
(ns norlevia-daemon.logging
  (:require [clojure.string :as str]
            [taoensso.timbre :as t]))

(def level-colors {:trace :blue :info :green :error :red})

(defn start [verbosity color]
  (t/set-level! (case verbosity 0 :info 1 :debug :trace))
  (t/merge-config!
   {:output-fn (if color
                 (fn [{:keys [level timestamp_ msg_]}]
                   (str @timestamp_ " " (t/color-str (level-colors level) (str/upper-case (name level)))
                        " " @msg_))
                 t/default-output-fn)}))
