;; Starts nREPL on :nrepl-port when one is given, and the http-kit server on :port, routing /ws to
;; the WebSocket handler and all else to the not-found handler.
(ns norlevia-daemon.server
  (:require [clojure.tools.nrepl.server :as nrepl]
            [org.httpkit.server :refer [run-server]]
            [taoensso.timbre :as t]
            [norlevia-daemon.handlers :as handlers]))

(defn handler [request]
  (if (= "/ws" (:uri request))
    (handlers/ws-handler request)
    (handlers/not-found-handler request)))

(defn run
  "In development mode the server gets the handler's var, so a redefined handler serves at once."
  [{:keys [port nrepl-port development]}]
  (when nrepl-port
    (nrepl/start-server :port nrepl-port)
    (t/info "nREPL listening on port" nrepl-port))
  (let [stop (run-server (if development #'handler handler) {:port port})]
    (t/info "listening on port" port)
    stop))
