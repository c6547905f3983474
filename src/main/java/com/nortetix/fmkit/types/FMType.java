package com.nortetix.fmkit.types;

/**
 * A value passed between the host and a plug-in: text, a number or a container.
 */
public abstract class FMType {
}
