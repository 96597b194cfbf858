package datasource

/**
 * The identity's local store.
 */
interface LocalSource
