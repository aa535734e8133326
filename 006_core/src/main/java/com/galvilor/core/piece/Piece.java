package com.galvilor.core.piece;

import java.io.Serializable;

/**
 * A fixed-size byte range of one source, the unit that piece schedulers load and share.
 */
public class Piece implements Serializable {
}
