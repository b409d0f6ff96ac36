;; Stand-in for clj-uuid, which no registry here serves: v4 alone, by java.util.UUID.
(ns clj-uuid)

(defn v4 [] (java.util.UUID/randomUUID))
