;; Stand-in for clj-pgp.keyring, which no registry here serves: load-public-keyring alone, on Bouncy Castle.
(ns clj-pgp.keyring
  (:require [clojure.java.io :as io])
  (:import (org.bouncycastle.openpgp PGPPublicKeyRingCollection PGPUtil)
           (org.bouncycastle.openpgp.operator.bc BcKeyFingerprintCalculator)))

(defn load-public-keyring
  "The key ring collection in a binary or armored public keyring file."
  [file]
  (with-open [in (io/input-stream file)]
    (PGPPublicKeyRingCollection. (PGPUtil/getDecoderStream in) (BcKeyFingerprintCalculator.))))
