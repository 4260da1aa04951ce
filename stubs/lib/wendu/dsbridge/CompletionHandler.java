/*
 * Stand-in for the JS bridge library's completion callback (the library is not served by any
 * registry). A page's asynchronous call gets one of these; Java answers through it.
 */
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
