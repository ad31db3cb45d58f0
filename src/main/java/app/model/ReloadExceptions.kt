package app.model

// The reload loop's ends (app/reload/ConnectExtensions.kt): none is an IOException, so its retry
// rule does not run the pass again, and the job stops after the wait.

/** Billing is not connected: a later isConnectedOrReload starts a new job. */
class VerifyException : Exception()

/** The remote config has not loaded: its fetch and the billing restart go on without the loop. */
class LoadException : Exception()

/** A loaded purchase is still unverified after its re-queries. */
class PurchaseException : Exception()
