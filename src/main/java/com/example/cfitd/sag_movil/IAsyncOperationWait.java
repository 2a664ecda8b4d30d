package com.example.cfitd.sag_movil;

/**
 * Recibe la respuesta de una petición web: el json, la url de donde provino y la excepción (si la hubo).
 */
public interface IAsyncOperationWait {
    void StopWaiting(String outputMessage, String OriginUrl, Exception ex);
}
