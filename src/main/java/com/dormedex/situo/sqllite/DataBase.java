/*
 * Keeps app settings as option/value text rows and received invitations in a local SQLite
 * database. The constructor opens one writable handle, kept in the db field and used by every
 * query and write method; onCreate builds both tables and seeds TIMER, AVISOGPS and VER_PANICO.
 * Seeded options are changed in place with update, while SERVICESTATUS and GEOCERCAS_REGISTRADAS
 * are written by deleting and inserting. getConstante reads any option and returns "ND" when it
 * has no row. Write methods report failure as false or an exception message instead of throwing.
 */
package com.dormedex.situo.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {

    private static final String DB_NAME = "situo.db";
    private static final int DB_VERSION = 4;
    private Context context;
    /**
     * Opened once in the constructor and shared by all methods; no method here closes it.
     */
    private SQLiteDatabase db;

    public DataBase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Opening the database here runs onCreate on a fresh install, so the seeded rows exist
        // before any getter or setter uses db.
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Constantes
        db.execSQL(String.format("CREATE TABLE %s (%s TEXT, %s TEXT)",
                ConstantesTable.NAME,
                ConstantesTable.OPCION,
                ConstantesTable.VALOR
        ));

        // constantes has no primary or unique key, so REPLACE never finds a conflict and acts as a
        // plain insert; each seeded option has one row only because onCreate runs once.
        db.execSQL("INSERT or replace INTO constantes (opcion, valor) VALUES('TIMER','600000')");
        db.execSQL("INSERT or replace INTO constantes (opcion, valor) VALUES('AVISOGPS','TRUE')");
        db.execSQL("INSERT or replace INTO constantes (opcion, valor) VALUES('VER_PANICO','TRUE')");


        //Invitaciones
        db.execSQL(String.format("CREATE TABLE %s (%s TEXT, %s TEXT,%s TEXT)",
                InvitacionesTable.NAME,
                InvitacionesTable.CLAVE_INVITADOR,
                InvitacionesTable.ID_INVITADOR,
                InvitacionesTable.MENSAJE
        ));

    }

    /**
     * Empty: raising DB_VERSION leaves existing tables and rows as they are;
     * only fresh installs get the onCreate schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {

    }

//CONSTANTES

//GET
    public String getConstante(String opcion){
        String where = ConstantesTable.OPCION +"=?";
        // If several rows share the option, the value comes from whichever row SQLite returns
        // first.
        Cursor cursor = db.query(
                ConstantesTable.NAME,
                new String[]{ConstantesTable.VALOR},
                where,
                new String[]{String.valueOf(opcion)},
                null,
                null,
                null
        );

        try {
            if(cursor.moveToFirst()) {
                String data=cursor.getString(0);
                cursor.close();
                return data;
            }
            // Sentinel for a missing row, e.g. getConstante("SERVICESTATUS") before
            // setServiceStatus has ever run.
            return "ND";
        } finally {
            cursor.close();
        }
    }

//SET
    public boolean setDelayTimer(int timer){
        try {
            ContentValues valores = new ContentValues();
            // The int goes into a TEXT column, whose affinity stores it as text, so 300000 is
            // later read back as "300000".
            valores.put(ConstantesTable.VALOR, timer);

            String where = ConstantesTable.OPCION +"='TIMER'";

            // The count of changed rows is ignored, so a missing TIMER row still gives true with
            // nothing stored.
            db.update(ConstantesTable.NAME, valores, where, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

    /**
     * Writes the same "FALSE" text that setMasGps flips back to "TRUE", matching the seeded
     * spelling.
     */
    public boolean setNoMasGps(){
        try {
            ContentValues valores = new ContentValues();
            valores.put(ConstantesTable.VALOR, "FALSE");

            String where = ConstantesTable.OPCION +"='AVISOGPS'";

            db.update(ConstantesTable.NAME, valores, where, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

    public boolean setMasGps(){
        try {
            ContentValues valores = new ContentValues();
            valores.put(ConstantesTable.VALOR, "TRUE");

            String where = ConstantesTable.OPCION +"='AVISOGPS'";

            db.update(ConstantesTable.NAME, valores, where, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

    public boolean setVerPanico(String valor){
        try {
            ContentValues valores = new ContentValues();
            // Stored exactly as passed; a null valor becomes SQL NULL, which getConstante returns
            // as null rather than "ND".
            valores.put(ConstantesTable.VALOR, valor);

            String where = ConstantesTable.OPCION +"='VER_PANICO'";

            db.update(ConstantesTable.NAME, valores, where, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

//INVITACIONES
    public boolean crearInvitacion(String clave_invitador, String id_invitador, String mensaje) {
        try {

            String sql = "INSERT OR REPLACE INTO "+ InvitacionesTable.NAME +" ("+ InvitacionesTable.CLAVE_INVITADOR +", "
                                                                               + InvitacionesTable.ID_INVITADOR +", "
                                                                               + InvitacionesTable.MENSAJE
                    +") VALUES(?,?,?)";
            // String.valueOf stores a null argument as the text "null", not SQL NULL.
            db.execSQL(sql, new Object[]{String.valueOf(clave_invitador), String.valueOf(id_invitador), String.valueOf(mensaje)});

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String eliminaInvitacion(String clave_invitador) {
        String salida="OK";
        try {

            String where = InvitacionesTable.CLAVE_INVITADOR+"=?";
            // Removes every row with this key, including duplicates left by repeated
            // crearInvitacion calls; "OK" is returned even when nothing matched.
            db.delete(InvitacionesTable.NAME,where,new String[]{String.valueOf(clave_invitador)});

        } catch (Exception ex) {
            // The caller receives the exception message instead of "OK"; that message may be null.
            salida=ex.getMessage();
        }

        return salida;
    }

    public String eliminaInvitaciones() {
        String salida="OK";
        try {

            // A null where clause deletes every invitation.
            db.delete(InvitacionesTable.NAME,null,null);
        } catch (Exception ex) {
           salida=ex.getMessage();
        }

        return  salida;
    }


    private static class ConstantesTable {
        private static final String NAME = "constantes";

        private static final String OPCION = "opcion";
        private static final String VALOR = "valor";
    }

    private static class InvitacionesTable {
        private static final String NAME = "invitaciones";

        private static final String CLAVE_INVITADOR = "clave_invitador";
        private static final String ID_INVITADOR = "id_invitador";
        private static final String MENSAJE = "mensaje";
    }

    /**
     * SERVICESTATUS is not seeded in onCreate; this insert is what creates the option. The table
     * has no unique key, so the earlier row is deleted first.
     */
    public boolean setServiceStatus(String estado) {
        try {
            db.delete(ConstantesTable.NAME, ConstantesTable.OPCION + "=?", new String[]{"SERVICESTATUS"});
            String sql = "INSERT OR REPLACE INTO " + ConstantesTable.NAME + " ("+ ConstantesTable.OPCION +", "
                    + ConstantesTable.VALOR +") VALUES('SERVICESTATUS',?)";
            db.execSQL(sql, new Object[]{String.valueOf(estado)});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same delete-then-insert pattern as setServiceStatus, keeping a single GEOCERCAS_REGISTRADAS
     * row.
     */
    public boolean setRegistroGeocercas(String estado) {
        try {
            db.delete(ConstantesTable.NAME, ConstantesTable.OPCION + "=?", new String[]{"GEOCERCAS_REGISTRADAS"});
            String sql = "INSERT OR REPLACE INTO " + ConstantesTable.NAME + " ("+ ConstantesTable.OPCION +", "
                    + ConstantesTable.VALOR +") VALUES('GEOCERCAS_REGISTRADAS',?)";
            db.execSQL(sql, new Object[]{String.valueOf(estado)});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only changes an existing row; before setRegistroGeocercas has created one, nothing is
     * written yet true is returned.
     */
    public boolean updateRegistroGeocercas(String estado){
        try {
            ContentValues valores = new ContentValues();
            valores.put(ConstantesTable.VALOR, estado);
            String where = ConstantesTable.OPCION+"='GEOCERCAS_REGISTRADAS'";
            db.update(ConstantesTable.NAME, valores, where, null);
            return true;
        }
        catch (Exception e) {
            return false;
        }

    }

}
