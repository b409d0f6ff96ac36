(ns norlevia-daemon.handlers
  (:require [taoensso.timbre :as t]
            [norlevia-daemon.data :refer [add-client! get-client remove-client! spawn-push-messages]]
            [norlevia-daemon.queue :refer [get-message!]]
            [clj-yaml.core :as yaml])
  (:use org.httpkit.server))

(defn ws-handler [request]
  ;; only allow clients with a valid cert for now
  (if-let [ssl-client-cn (get-in request [:headers "x-ssl-client-cn"])]
    (let [{:keys [remote-addr]} request
          user-agent (get-in request [:headers "user-agent"])]
      (with-channel request channel
        (t/trace "websocket request" request)
        ;; here we can check if a client is already connected; if
        ;; so there are two possibilities: forcibly close the old
        ;; connection and use the new one, or close the new one
        ;; and keep the old one. For now I'll choose the first one
        (when-let [client (get-client ssl-client-cn)]
          (if (close (:channel client))
            (t/info "forcibly closed previous connection to"
                    ssl-client-cn ", channel " client)
            (t/error "unable to close previous connection from client"
                     ssl-client-cn ", what should I do?")))
        (add-client! ssl-client-cn
                     {:channel channel
                      :ip remote-addr
                      :timestamp (java.util.Date.)
                      :user-agent user-agent})
        (on-close channel
                  (fn [status]
                    (remove-client! ssl-client-cn)
                    (t/info "channel closed for client"
                            ssl-client-cn ":" status)))
        (on-receive channel
                    (fn [data]
                      ;; for now we shouldn't be getting any data whatsoever
                      (t/trace "received data from" ssl-client-cn ":" data)))
        (spawn-push-messages ssl-client-cn channel)))
    (do
      (t/error "Missing SSL certname from client; aborting"
               (select-keys request [:remote-addr
                                     :request-method
                                     :server-name
                                     :scheme
                                     :uri]))
      {:status 401
       :body "missing client ssl certname"})))

(defn not-found-handler [request]
  (t/info "didn't find a handler for request:" request)
  nil)
