/**
 * The V10x DCW step speaks the 95x command language.
 */
public class V10xDCW extends Nine5xDCW {
}
