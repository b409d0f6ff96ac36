;; Checks that a clear-signed test file verifies under the first key of the test keyring, and that
;; it fails once its text is altered.
(ns norlevia-daemon.pgp-test
  (:require [clojure.test :refer :all]
            [clojure.string :as str]
            [norlevia-daemon.pgp :as pgp]))

(deftest clear-signed-text-verifies-until-altered
  (let [key (-> (pgp/load-keyring "src/test/data/pubring.gpg") .getKeyRings iterator-seq first .getPublicKey)
        text (slurp "src/test/data/signed.asc")]
    (is (true? (pgp/verify-clearsign text key)))
    (is (false? (pgp/verify-clearsign (str/replace text "alice" "mallory") key)))))
