/*
 * Final subclass inheriting every Constants setting and adding nothing.
 */
package cre.config;

public final class Defaults extends Constants {
}
