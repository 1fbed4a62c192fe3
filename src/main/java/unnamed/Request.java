package unnamed;

/**
 * Marks the entities that travel in a binder call's body, the client's requests and the replies
 * sent back to it; ParcelUtils copies their RequestField fields.
 */
public interface Request {
}
