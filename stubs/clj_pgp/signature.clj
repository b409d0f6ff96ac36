;; Stand-in for clj-pgp.signature, which no registry here serves: verify alone, on Bouncy Castle.
(ns clj-pgp.signature
  (:import (org.bouncycastle.openpgp PGPPublicKey PGPSignature)
           (org.bouncycastle.openpgp.operator.bc BcPGPContentVerifierBuilderProvider)))

(defn verify
  "True where signature is good for the UTF-8 bytes of data under pubkey."
  [^String data ^PGPSignature signature ^PGPPublicKey pubkey]
  (.init signature (BcPGPContentVerifierBuilderProvider.) pubkey)
  (.update signature (.getBytes data "UTF-8"))
  (.verify signature))
