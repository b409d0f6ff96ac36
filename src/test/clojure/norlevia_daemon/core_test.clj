;; Checks the parsed command-line options and usage text, and that the verbosity passed to logging
;; start shows or hides trace lines.
(ns norlevia-daemon.core-test
  (:require [clojure.test :refer :all]
            [clojure.string :as str]
            [clojure.tools.cli :refer [parse-opts]]
            [taoensso.timbre :as t]
            [norlevia-daemon.core :refer [cli-options usage]]
            [norlevia-daemon.logging :as logging]))

(deftest parsing-options
  (is (= 3 (get-in (parse-opts ["-vvv"] cli-options) [:options :verbosity])))
  (doseq [port ["0" "65536" "x"]]
    ;; Ports 0 and 65536 and a non-number each give parse errors; the port string serves as the
    ;; assertion message.
    (is (:errors (parse-opts ["-p" port] cli-options)) port))
  (let [{:keys [options summary]} (parse-opts ["-h"] cli-options)]
    (is (:help options))
    (is (str/includes? (usage summary) "Usage: norlevia-daemon [options]"))))

(deftest verbosity-sets-log-level
  (logging/start 2 false)
  (is (str/includes? (with-out-str (t/trace "shown")) "shown"))
  (logging/start 0 false)
  ;; At verbosity 0 the level is info, so a trace call prints nothing at all.
  (is (= "" (with-out-str (t/trace "hidden")))))
