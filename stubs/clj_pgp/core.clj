;; Stand-in for clj-pgp.core, which no registry here serves: decode-signatures alone, on Bouncy Castle.
(ns clj-pgp.core
  (:import (java.io ByteArrayInputStream)
           (org.bouncycastle.openpgp PGPObjectFactory PGPSignatureList PGPUtil)
           (org.bouncycastle.openpgp.operator.bc BcKeyFingerprintCalculator)))

(defn decode-signatures
  "The signatures in an armored signature block."
  [^String data]
  (->> (PGPObjectFactory. (PGPUtil/getDecoderStream (ByteArrayInputStream. (.getBytes data "UTF-8")))
                          (BcKeyFingerprintCalculator.))
       .iterator
       iterator-seq
       (filter #(instance? PGPSignatureList %))
       (mapcat seq)))
