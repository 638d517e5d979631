/*
 * Marker interface that adds nothing to ResultSinkBase.
 */
package unnamed;

public interface ResultSink extends ResultSinkBase {}
