package unnamed;

/**
 * Where a request handler sends its one reply: an entity, or an error code with no body.
 */
public interface Responder {
    void respond(Request response);

    void respondError(int retCode);
}
