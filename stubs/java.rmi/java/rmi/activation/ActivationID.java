/*
 * Stand-in: JDK 17 no longer has java.rmi.activation. This empty class is patched into the java.rmi
 * module (--patch-module) only so that remote component classes naming it in a constructor load.
 */
package java.rmi.activation;

public class ActivationID implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
}
