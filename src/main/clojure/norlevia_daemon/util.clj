;; Gives the current time as a Date and the Base64 of a string's UTF-8 bytes.
(ns norlevia-daemon.util)

(defn get-now [] (java.util.Date.))

(defn str->base64 [^String s]
  (.encodeToString (java.util.Base64/getEncoder) (.getBytes s "UTF-8")))
