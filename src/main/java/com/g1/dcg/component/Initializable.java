package com.g1.dcg.component;

/**
 * A component initialized after it is made; remote component class paths name this library by it.
 */
public interface Initializable {
}
