;; Stand-in for http-kit's server (org.httpkit.server), which no registry here serves: only the
;; members the daemon calls, handing HTTP and the WebSocket protocol to Jetty 9.4.
(ns org.httpkit.server
  (:require [clojure.string :as str])
  (:import (javax.servlet.http HttpServletRequest HttpServletResponse)
           (org.eclipse.jetty.server Request Server)
           (org.eclipse.jetty.websocket.api Session WebSocketListener)
           (org.eclipse.jetty.websocket.server WebSocketHandler)
           (org.eclipse.jetty.websocket.servlet WebSocketCreator)))

(defn- closed!
  "Marks the channel closed and runs its on-close fn; true only for the first call."
  [ch status]
  (when (compare-and-set! (:open ch) true false)
    (when-let [f @(:on-close ch)] (f status))
    true))

(defn- listener [ch]
  (reify WebSocketListener
    (onWebSocketConnect [_ session] (deliver (:session ch) session))
    (onWebSocketText [_ text] (when-let [f @(:on-receive ch)] (f text)))
    ;; Binary frames are dropped here, whereas http-kit passes them to the on-receive fn as byte
    ;; arrays.
    (onWebSocketBinary [_ _ _ _])
    ;; The on-close fn gets Jetty's numeric close code here, whereas http-kit passes a status
    ;; keyword such as :normal or :going-away.
    (onWebSocketClose [_ code _] (closed! ch code))
    (onWebSocketError [_ _])))

(defn- ring-request [^HttpServletRequest req ch]
  {:uri (.getRequestURI req)
   :request-method (keyword (str/lower-case (.getMethod req)))
   :headers (into {} (for [n (enumeration-seq (.getHeaderNames req))]
                       [(str/lower-case n) (.getHeader req ^String n)]))
   :remote-addr (.getRemoteAddr req)
   :server-name (.getServerName req)
   :scheme (keyword (.getScheme req))
   :async-channel ch})

(defn run-server
  "Starts Jetty on (:port opts) with the Ring handler; returns a fn that stops it."
  [handler {:keys [port]}]
  ;; Only :port is read from the options, whereas http-kit also takes others such as :ip and
  ;; :thread.
  (let [jetty (Server. (int port))]
    (.setHandler jetty
                 (proxy [WebSocketHandler] []
                   (configure [factory]
                     ;; keep idle sockets open, as the clients wait for pushed messages
                     (.setIdleTimeout (.getPolicy factory) 0))
                   (handle [_ ^Request base ^HttpServletRequest req ^HttpServletResponse resp]
                     (let [ch {:session (promise) :open (atom true)
                               :on-close (atom nil) :on-receive (atom nil)}
                           factory (.getWebSocketFactory ^WebSocketHandler this)
                           response (handler (ring-request req ch))]
                       (if (and (identical? response ch) (.isUpgradeRequest factory req resp))
                         (.acceptWebSocket factory
                                           (reify WebSocketCreator
                                             (createWebSocket [_ _ _] (listener ch)))
                                           req resp)
                         (let [{:keys [status headers body]} (or response {:status 404})]
                           (.setStatus resp (or status 200))
                           (doseq [[k v] headers] (.setHeader resp (name k) (str v)))
                           (when body (.print (.getWriter resp) (str body)))))
                       (.setHandled base true)))))
    (.start jetty)
    (fn [] (.stop jetty))))

(defmacro with-channel
  "Binds the request's channel to ch-name, runs body and answers with the channel."
  [request ch-name & body]
  `(let [~ch-name (:async-channel ~request)]
     ~@body
     ~ch-name))

(defn send!
  "Sends data as a text frame, waiting for the upgrade to finish; false once the socket is gone."
  [ch data]
  (let [^Session session (deref (:session ch) 10000 nil)]
    (boolean (when (and session (.isOpen session))
               (locking session (.sendString (.getRemote session) (str data)))
               true))))

(defn on-close [ch f] (reset! (:on-close ch) f))

(defn on-receive [ch f] (reset! (:on-receive ch) f))

(defn close
  "Closes the socket, running the on-close fn at once; true only where the channel was open."
  [ch]
  (let [was-open (closed! ch :server-close)]
    (when-let [^Session session (deref (:session ch) 0 nil)] (.close session))
    (boolean was-open)))
