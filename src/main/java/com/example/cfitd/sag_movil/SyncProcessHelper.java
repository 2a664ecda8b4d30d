/*
 * Runs one full sync between the device database and the web server. initSyncAllData clears local
 * data, then fires ten POST requests that upload local records or download catalogs, counting each
 * in numberRequest. Every response comes back through StopWaiting, which runs under a shared lock,
 * lowers the counter, stores the body by URL, updates progress and writes the parsed records to
 * the database or queues them in DataRecollector. When all ten have answered, one more summary
 * request goes to URLLogin, and its answer ends the run by saving queued data and closing the
 * activity after three seconds.
 */
package com.example.cfitd.sag_movil;

import android.os.Environment;

import com.example.cfitd.sag_movil.Models.Alumnos;
import com.example.cfitd.sag_movil.Models.CatalogoData;
import com.example.cfitd.sag_movil.Models.DataRecollector;
import com.example.cfitd.sag_movil.Models.Evaluaciones.CatalogoEvaluacionesMaster;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalActivacionFisica;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalAprendizaje;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalImpacto;
import com.example.cfitd.sag_movil.Models.Evaluaciones.EvalPDN;
import com.example.cfitd.sag_movil.Models.PaseLista.Asistencias;
import com.example.cfitd.sag_movil.Models.PlaneacionData.Bloques;
import com.example.cfitd.sag_movil.util_cfitd.DownloaderFile;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncProcessHelper implements  IAsyncOperationWait{
    /**
     * numberRequest counts requests still waiting for a callback, and totalRequest is the size of
     * the batch. totalPorcentage holds the last computed progress, from 0 to 100. totalRequest
     * starts at 1, so a division made before initSyncAllData sets it is never by zero.
     */
    private int numberRequest = 0 , totalRequest = 1, totalPorcentage;
    /**
     * Set by initSyncAllData. It is passed as the callback for the summary request, which is sent
     * from inside StopWaiting.
     */
    public static SyncProcessHelper curInstance;
    /**
     * Raw map from request URL to that request's response body. A later response from the same URL
     * replaces the earlier one.
     */
    private static HashMap callbackMsgMaps;
    private SyncData parentActivity;
    /**
     * Static error flag shared by every callback in a run. initSyncAllData clears it, and later
     * callbacks check it to show the failure message.
     */
    private static boolean syncHasError;
    /**
     * Holds the URL of the last request that failed. It is shown in the error text.
     */
    private static String errorWeb;


    /**
     * Rutas del servidor web, entre ellas la ruta padre.
     */
    private static String serverNameData = System.getProperty("sync.server", "https://sync-server.example");
    /**
     * Receives the final summary post. StopWaiting checks for this URL so that the summary's own
     * reply does not trigger another summary.
     */
    public static String URLLogin = serverNameData + "/server/sv";
    private static String URLCatalogos = serverNameData +"/server/catalogos";
    private static String URLBloques = serverNameData +"/server/detalles";
    private static String URLASISTENCIAS = serverNameData +"/server/asistencias";
    private static String URLALUMNOS=serverNameData +"/server/catalogosAlumnos";
    private static String URLCATEVALUACIONES= serverNameData +"/server/catalogoEvaluaciones";
    private static String URLCAT_SEND_EVAL_IMPACTO= serverNameData +"/server/EvaluacionesImpacto";
    private static String URLCAT_SEND_EVAL_APRENDIZAJES= serverNameData +"/server/Evaluacionaprendizaje";
    private static String URLCAT_SEND_EVAL_PDN= serverNameData +"/server/Evaluacionpdn";
    private static String URLCAT_SEND_EVAL_AF= serverNameData +"/server/Evaluacionfisica";
    private static String URLCAT_SEND_CONTACTANOS=serverNameData +"/server/contactanos";
    private static String URL_APK;
    public static String URL_DATABASE_CFITD = serverNameData +"/disciplinas/";
    public static String URLUPDATE = serverNameData +"/apk/apk-version.php";//instrucciones de actualización.
    /**
     * A static lock, so callbacks from every instance are handled one at a time.
     */
    private static final Object callbackLock = new Object();
    public static String APK_PATH;
    public static String DBZIP_PATH;
    /**
     * A path in the public Downloads folder, worked out once when the class loads.
     */
    public static final String FilenameLockForUpdate = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/update_app_sag.lock";
    /**
     * Set to true only after a sync completes without error and DataRecollector.saveAllData has
     * been called.
     */
    public static boolean HasbeenUpdateOnSync = false;
    private boolean makeUpdate;

    /**
     * Order matters. The version check and the local reset come first, then the ten requests are
     * sent. totalRequest is fixed only after the last send, so the progress math uses the final
     * count of 10.
     */
    public void initSyncAllData(final SyncData parent) {
        curInstance = this;
        callbackMsgMaps = new HashMap();
        makeUpdate = false;
        syncHasError = false;
        parentActivity = parent;
        DownloaderFile dwnFL = new DownloaderFile(parentActivity);
        //se verifica si hay actualización, si existe se descarga.
        dwnFL.downloadVersion();

        DatabaseHelper mydb = new DatabaseHelper(parentActivity);
        mydb.resetAllDataWithNoInfoSync();
        mydb.close();
        //se sincroniza lo que se encuentre en el dispositivo.
        parent.getTxtLog().setText("Cargando asistencias.");
        // Upload endpoints send local records joined to the login credentials. The download-only
        // endpoints (evaluation catalog, students, catalogs, planning) send the credentials alone.
        new WebClient().postData(URLASISTENCIAS, SyncData.AddInfoToLoginCredentials(Asistencias.getJsonAsistenciasForSync(parentActivity)),this);
        numberRequest++;

        //datos para evaluaciones
        parent.getTxtLog().setText("Cargando información de evaluaciones.");
        new WebClient().postData(URLCATEVALUACIONES,SyncData.getLoginCredentials(),this);
        numberRequest++;

        new WebClient().postData(URLCAT_SEND_EVAL_IMPACTO,SyncData.AddInfoToLoginCredentials(EvalImpacto.getJsonEvalImpactoForSync(parentActivity)),this);
        numberRequest++;

        new WebClient().postData(URLCAT_SEND_EVAL_APRENDIZAJES,SyncData.AddInfoToLoginCredentials(EvalAprendizaje.getJsonEvalAprendizajeForSync(parentActivity)),this);
        numberRequest++;

        new WebClient().postData(URLCAT_SEND_EVAL_PDN,SyncData.AddInfoToLoginCredentials(EvalPDN.getEval_PDN_AllJson(parentActivity)),this);
        numberRequest++;

        new WebClient().postData(URLCAT_SEND_EVAL_AF,SyncData.AddInfoToLoginCredentials(EvalActivacionFisica.getEvalActivacionFisicaAllJson(parentActivity)),this);
        numberRequest++;

        new WebClient().postData(URLCAT_SEND_CONTACTANOS,SyncData.AddInfoToLoginCredentials(mydb.getJsonTableCommentarios(parentActivity)),this);
        numberRequest++;


        //importación de datos para alumnos.
        parent.getTxtLog().setText("Cargando nombres de alumnos.");
        new WebClient().postData(URLALUMNOS, SyncData.getLoginCredentials(), this);
        numberRequest++;

        //importación de datos para Catálogos.
        parent.getTxtLog().setText("Cargando catálogos.");
        new WebClient().postData(URLCatalogos, SyncData.getLoginCredentials(), this);
        numberRequest++;


        //importación de datos para Planeación.
        parent.getTxtLog().setText("Cargando información de Planeación.");
        new WebClient().postData(URLBloques, SyncData.getLoginCredentials(),this);
        numberRequest++;

        // Freezes the batch size. Each request above added one, so with all ten sent both counters
        // equal 10.
        totalRequest = numberRequest;
    }


    /**
     * Recibe la respuesta de cada petición: el json, la excepción (si la hubo) y la url de donde provino.
      * @param outputMessage
     * @param OriginUrl
     * @param ex
     */
    @Override
    public void StopWaiting(String outputMessage, String OriginUrl, Exception ex) {
        // Serializes callbacks, so the counter, the response map, the percentage and the error
        // flag change one response at a time.
        synchronized (callbackLock) {

            try {
                // Each response, failed or not, counts as finished. Example: the first reply of
                // ten leaves 9 pending, and (10-9)*100/10 gives 10 percent.
                numberRequest--;
                if (ex != null) {
                    errorWeb = OriginUrl;
                }
                // The body is stored even when the request failed. The branches below read it back
                // from this map by URL.
                callbackMsgMaps.put(OriginUrl, outputMessage);
                //calcula el porcentaje de avance.
                totalPorcentage = ((totalRequest - numberRequest) * 100) / totalRequest;


                // Local comments are cleared once the contact request has delivered them.
                if (OriginUrl.equals(URLCAT_SEND_CONTACTANOS) && ex == null) {
                    // Comments are cleared only on a successful reply from the contact endpoint.
                    // If the request throws, the local comments stay for the next sync.
                    DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                    mydb.resetDataTable(Util.TABLE_COMENTARIOS);
                    mydb.close();
                }

                // With ten requests, the tenth reply brings the percentage to 100 and sends the
                // summary, which raises numberRequest back to 1. So the completion check below
                // waits for the summary's reply, which arrives with URLLogin and does not send
                // again.
                if(totalPorcentage >=100 && !OriginUrl.equals(URLLogin)){
                    //manda a sv para indicar plataforma y fecha.
                    String resumenInfo = "\"syncinfo\": [{\"plataforma\":\"2\", \"fecha\": \"" + Util.getDateYYYmmDD() + "\"}]";
                    new WebClient().postData(URLLogin, SyncData.AddInfoToLoginCredentials(resumenInfo),curInstance);
                    numberRequest++;
                }

                // Runs later on the UI thread and reads the counters at that moment, so it may
                // show a newer state than the one this callback computed.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int totalCompleted = totalRequest - numberRequest;
                        parentActivity.getProgressBar().setProgress(totalPorcentage);
                        // Shows completed over total, for example "3/10" after three replies.
                        parentActivity.getTxtPorcentage().setText(Integer.toString(totalCompleted) + "/" + Integer.toString(totalRequest));
                        if(totalPorcentage >=100){
                            parentActivity.getTxtLog().setText("Salvando información en el dispositivo (puede durar varios minutos).");
                        }
                    }
                });

                // Once any earlier callback has failed, each later reply repeats the failure
                // message and re-enables the sync button.
                if (syncHasError) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parentActivity.getTxtLog().setText("No se pudo realizar la Sincronización, verificar su información.");
                            parentActivity.getBtnSync().setEnabled(true);
                        }
                    });
                }

                // A failed request marks the whole run as failed. Its body is not parsed, and the
                // completion check below is skipped for this callback.
                if (ex != null) {
                    syncHasError = true;
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parentActivity.getTxtLog().setText("Error en sincronización: " + errorWeb);
                            parentActivity.getBtnSync().setEnabled(true);
                            parentActivity.SetButtonSyncActive();
                        }
                    });
                } else {

                    if (OriginUrl.equals(URLASISTENCIAS)) {
                        Gson gson = new Gson();
                        // The same text as outputMessage, read back from the map under this URL.
                        String txtJson = callbackMsgMaps.get(URLASISTENCIAS).toString();
                        ArrayList<Asistencias> dats = gson.fromJson(txtJson, new TypeToken<List<Asistencias>>() {
                        }.getType());
                        // Gson returns null for an empty body. In that case the method leaves here
                        // and skips the completion check at the end for this callback.
                        if (dats == null) return;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                // The synced attendance table is emptied before the server's list
                                // is inserted, so it holds only what this reply returned.
                                mydb.resetDataTable(Util.TABLE_ASISTECIAS_SYNC);
                                parentActivity.getTxtLog().setText("Completado descarga pase de lista");
                                mydb.insertDataAsistencia(dats, false);
                                mydb.close();
                            }
                        });
                    }


                    if (OriginUrl.equals(URLALUMNOS)) {

                        Gson gson = new Gson();
                        String txtJson = callbackMsgMaps.get(URLALUMNOS).toString();
                        // Students are inserted one by one, with no reset of their table in this
                        // method.
                        ArrayList<Alumnos> dats = gson.fromJson(txtJson, new TypeToken<List<Alumnos>>() {
                        }.getType());
                        if (dats == null) return;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                parentActivity.getTxtLog().setText("Completado datos pase de lista");
                                for (Alumnos dt : dats) {
                                    mydb.insertAlumno(dt);
                                }
                                mydb.close();
                            }
                        });
                    }


                    if (OriginUrl.equals(URLCatalogos)) {
                        Gson gson = new Gson();
                        String txtJson = callbackMsgMaps.get(URLCatalogos).toString();
                        ArrayList<CatalogoData> dats = gson.fromJson(txtJson, new TypeToken<List<CatalogoData>>() {
                        }.getType());
                        // Unlike the other branches, an empty catalog reply also marks the run as
                        // failed.
                        if (dats == null) {
                            syncHasError = true;
                            return;
                        }
                        for (CatalogoData dt : dats) {
                            // Each catalog row is re-serialized and handed to DataRecollector
                            // instead of being written here. saveAllData is called only when the
                            // run finishes without error.
                            DataRecollector.AddDataToSave(Util.TABLE_CATALOGOS, gson.toJson(dt));
                        }
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parentActivity.getTxtLog().setText("Completado datos Catálogos");
                            }
                        });
                    }

                    /**
                     * datos evaluación de impacto enviar y almacenar
                     */
                    if (OriginUrl.equals(URLCAT_SEND_EVAL_IMPACTO)) {
                        String txtJson = callbackMsgMaps.get(URLCAT_SEND_EVAL_IMPACTO).toString();
                       Gson gson = new Gson();
                        ArrayList<EvalImpacto>  dats = gson.fromJson(txtJson,new TypeToken<List<EvalImpacto>>(){}.getType());
                        if (dats == null) return;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                parentActivity.getTxtLog().setText("Completado datos evaluaciones catálogos");
                                // The same reset-then-insert pattern is used for the PDN,
                                // physical-activity and learning branches below, each with its own
                                // sync table.
                                mydb.resetDataTable(Util.TABLE_EVAL_IMPACTO_SYNC);// las evaluaciones enviadas desde servidor se resetean.
                                mydb.insertDataImpacto(dats,true);
                                mydb.close();
                            }
                        });
                    }

                    /**
                     * datos evaluación de PDN presencial enviar y recibir.
                     */
                    if (OriginUrl.equals(URLCAT_SEND_EVAL_PDN)) {

                        String txtJson = callbackMsgMaps.get(URLCAT_SEND_EVAL_PDN).toString();
                        Gson gson = new Gson();
                        ArrayList<EvalPDN>  dats = gson.fromJson(txtJson,new TypeToken<List<EvalPDN>>(){}.getType());
                        if (dats == null) return;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                parentActivity.getTxtLog().setText("Completado datos evaluaciones catálogos");
                                mydb.resetDataTable(Util.TABLE_EVAL_PDN_SYNC);
                                mydb.insertDataEvalPDN(dats,false);
                                mydb.close();
                            }
                        });
                    }


                    /**
                     * datos evaluación de actividad física enviar y recibir.
                     */
                    if (OriginUrl.equals(URLCAT_SEND_EVAL_AF)) {
                        String txtJson = callbackMsgMaps.get(URLCAT_SEND_EVAL_AF).toString();
                        Gson gson = new Gson();
                        ArrayList<EvalActivacionFisica>  dats = gson.fromJson(txtJson,new TypeToken<List<EvalActivacionFisica>>(){}.getType());
                        if (dats == null) return;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                parentActivity.getTxtLog().setText("Completado datos evaluaciones catálogos");
                                mydb.resetDataTable(Util.TABLE_EVAL_ACTIVACION_FISICA_SYNC);
                                mydb.insertDataActivacionFisica(dats,true);
                                mydb.close();
                            }
                        });
                    }

                    /**
                     * datos evaluación de aprendizaje enviar y recibir.
                     */
                    if (OriginUrl.equals(URLCAT_SEND_EVAL_APRENDIZAJES)) {
                        String txtJson = callbackMsgMaps.get(URLCAT_SEND_EVAL_APRENDIZAJES).toString();
                        Gson gson = new Gson();
                        ArrayList<EvalAprendizaje>  dats = gson.fromJson(txtJson,new TypeToken<List<EvalAprendizaje>>(){}.getType());
                        if (dats == null) return;
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                parentActivity.getTxtLog().setText("Completado datos evaluaciones catálogos");
                                mydb.resetDataTable(Util.TABLE_EVAL_APRENDIZAJES_SYNC);
                                mydb.insertDataAprendizajes(dats,true);
                                mydb.close();
                            }
                        });
                    }

                    /**
                     * datos evaluaciones, catálogo para mostrar las preguntas y evaluaciones a realizar.
                     */
                    if (OriginUrl.equals(URLCATEVALUACIONES)) {
                        String txtJson = callbackMsgMaps.get(URLCATEVALUACIONES).toString();
                        // Removes these two exact entries, including their trailing comma, from
                        // the raw text before parsing. An entry written with other spacing or key
                        // order, or placed last in the array, is not matched and stays.
                        String remover = "{\"id\":\"5\",\"descripcion\":\"Ejercicios de relajacion\",\"catalogo\":\"metodologia\"},";
                        txtJson = txtJson.replace(remover,"");
                        remover = "{\"id\":\"4\",\"descripcion\":\"Ejercicios de fuerza\",\"catalogo\":\"metodologia\"},";
                        txtJson = txtJson.replace(remover,"");
                        Gson gson = new Gson();
                        ArrayList<CatalogoEvaluacionesMaster>  dats = gson.fromJson(txtJson,new TypeToken<List<CatalogoEvaluacionesMaster>>(){}.getType());
                        if (dats == null) return;

                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper mydb = new DatabaseHelper(parentActivity);
                                parentActivity.getTxtLog().setText("Completado datos evaluaciones catálogos");
                                for (CatalogoEvaluacionesMaster dt : dats) {
                                    // Each catalog entry is stored both as the parsed object and
                                    // as its JSON re-serialized by Gson.
                                    mydb.insertCatalogEval(dt,gson.toJson(dt));
                                }
                                mydb.close();
                            }
                        });
                    }

                    if (OriginUrl.equals(URLBloques)) {
                        String txtJson = callbackMsgMaps.get(URLBloques).toString();
                        // Drops this member only when its value is an empty string and a comma
                        // follows it. A last member with no trailing comma is left as it is.
                        txtJson = txtJson.replace("\"recursodidacticos\":\"\",","");
                        // Turns string-encoded objects into real ones before Gson maps the list to
                        // Bloques. A malformed nested string throws here and lands in the catch
                        // below.
                        txtJson = convertStandardJSONString(txtJson);
                        Gson gson = new Gson();
                        ArrayList<Bloques> dats = gson.fromJson(txtJson, new TypeToken<List<Bloques>>() {
                        }.getType());
                        if(dats == null) return;
                        for(Bloques dt : dats){
                            // Like catalogs, planning blocks are queued in DataRecollector and
                            // saved only at the end of a successful run.
                            DataRecollector.AddDataToSave(Util.TABLE_BLOQUES,gson.toJson(dt));
                        }
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                parentActivity.getTxtLog().setText("Completado datos Planeación");
                            }
                        });
                    }

                    // Reached with zero pending only on the summary reply, since the tenth data
                    // reply has already raised the counter back to 1.
                    if (numberRequest <= 0) {
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The error flag is read when the UI task runs, so a failure
                                // recorded by an earlier callback stops the save and the close.
                                if (syncHasError) {
                                    parentActivity.getTxtLog().setText("Sincronización erronea, revisar servidores!!");
                                } else {
                                    parentActivity.SetButtonSyncActive();

                                    parentActivity.getTxtLog().setText("Sincronización de datos exitosa!!");
                                    // Persists everything queued by the catalog and planning
                                    // branches, then marks the sync as done.
                                    DataRecollector.saveAllData(parentActivity);
                                    HasbeenUpdateOnSync = true;
                                    // A background thread waits three seconds so the success
                                    // message stays visible. The finally block closes the activity
                                    // even if the sleep is interrupted.
                                    new Thread(){
                                        public void run(){
                                            try{
                                                sleep(3000);
                                            }catch(Exception e){
                                            }finally{
                                                parentActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        parentActivity.finish();
                                                    }
                                                });
                                            }
                                        }
                                    }.start();


                                }
                            }
                        });
                    }

                }

            } catch (Exception exce) {
                // Any parse or database exception in this callback marks the run as failed. The
                // counter has already been lowered at the top, so the request still counts as
                // finished.
                System.out.print(exce.getMessage()+exce.getStackTrace());
                syncHasError = true;
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.getTxtLog().setText("No se pudo realizar la Sincronización, verificar servidor.");
                        parentActivity.getBtnSync().setEnabled(true);
                    }
                });
            }
        }//final synchronized
    }


    /**
     * Turns nested JSON that arrives as quoted strings into plain objects. For example
     * "x":"{\"a\":1}", becomes "x":{"a":1},. Escapes inside ordinary string values are kept.
     */
    public String convertStandardJSONString(String data_json) {
        // Parses the whole text, rewrites nested strings in place, and prints it again as compact
        // JSON. Spacing from the input is not kept.
        return unquoteNestedJson(JsonParser.parseString(data_json)).toString();

    }

    /**
     * The element with each string that holds a JSON object replaced by that object, at any depth.
     */
    private JsonElement unquoteNestedJson(JsonElement json) {
        // Numbers and booleans never begin with "{" as strings, and JSON null is not a primitive,
        // so only string values are checked. The parsed value is walked again, so an object quoted
        // twice is unwrapped fully. A string starting with "[" stays a string.
        if (json.isJsonPrimitive() && json.getAsString().startsWith("{")) {
            return unquoteNestedJson(JsonParser.parseString(json.getAsString()));
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                // Array items are replaced in place, so the caller gets back the same array
                // object.
                array.set(i, unquoteNestedJson(array.get(i)));
            }
        }
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
                // setValue changes the object's member while it is being iterated. This is allowed
                // because no key is added or removed.
                member.setValue(unquoteNestedJson(member.getValue()));
            }
        }
        return json;
    }


}
