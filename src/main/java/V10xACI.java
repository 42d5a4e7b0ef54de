/**
 * The V10x ACI step speaks the 95x command language.
 */
public class V10xACI extends Nine5xACI {
}
