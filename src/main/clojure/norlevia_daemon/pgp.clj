;; Verifies and unpacks OpenPGP data using clj-pgp and Bouncy Castle. load-keyring stores a public
;; keyring in a shared atom. verify-clearsign splits clear-signed text into message and signature
;; block, then checks the first decoded signature against the key it is given. decode and
;; decode-file read the packets inside a wrapped data stream.
(ns norlevia-daemon.pgp
  (:require [clj-pgp.core :as pgp]
            [clj-pgp.keyring :as pgp-keyring]
            [clj-pgp.signature :as pgp-sig]
            [me.raynes.fs :as fs])
  (:import (org.bouncycastle.openpgp PGPKeyPair
                                     PGPObjectFactory
                                     PGPPrivateKey
                                     PGPPublicKey
                                     PGPPublicKeyRing
                                     PGPSecretKey
                                     PGPSignature
                                     PGPSignatureList
                                     PGPUtil)
           (org.bouncycastle.openpgp.operator.bc BcKeyFingerprintCalculator
                                                 BcPBESecretKeyDecryptorBuilder
                                                 BcPGPDigestCalculatorProvider)))

;; Holds the keyring from the latest load-keyring call; each call replaces it.
(def keyring (atom nil))

(defn load-keyring
  [keyring-file]
  (reset! keyring (pgp-keyring/load-public-keyring (clojure.java.io/file
                                                    (fs/expand-home keyring-file)))))

(defn split-clearsign
  [data]
  ;; re-find yields [whole, header-plus-text, text, signature], where text runs from after the
  ;; armor headers' blank line up to the line break before the signature block; dropping two leaves
  ;; text and signature, so a non-match yields an empty map.
  (let [parts (re-find #"(?s)(-----BEGIN PGP SIGNED MESSAGE-----\r?\n.*?\r?\n\r?\n(.*?))\r?\n(-----BEGIN PGP SIGNATURE-----.+?----END PGP SIGNATURE-----)"
                       data)]
    (zipmap [:message :signature] (rest (rest parts)))))

(defn verify-clearsign
  [data pubkey]
  (let [{:keys [signature message]} (split-clearsign data)]
    (pgp-sig/verify message (first (pgp/decode-signatures signature)) pubkey)))

(defn decode
  [^java.io.BufferedInputStream data]
  (let [factory (PGPObjectFactory.
                 data
                 (BcKeyFingerprintCalculator.))
        ;; the first object wraps the actual data; read the objects from its stream
        object (PGPObjectFactory.
                (.getDataStream (.nextObject ^PGPObjectFactory factory))
                (BcKeyFingerprintCalculator.))]
    ;; Stops at end of stream or at the first read error; cons prepends, so objects come back in
    ;; reverse read order.
    (loop [objects []]
      (let [x (try
                (.nextObject ^PGPObjectFactory object)
                (catch Exception e
                  nil))]
        (if (nil? x)
          objects
          (recur (cons x objects)))))))

(defn decode-file
  [^String f]
  ;; Takes a path string; io/input-stream returns a BufferedInputStream, matching decode's type
  ;; hint.
  (decode (clojure.java.io/input-stream f)))
