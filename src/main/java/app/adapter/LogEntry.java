/*
 * Holds one log row: a type code, the date, the caller's name and number, and an optional photo
 * URI. Equality covers date, name and number, so BlockLogAdapter.removeLog drops the first entry
 * that matches on those three.
 */
package app.adapter;

import java.util.Date;

/**
 * Represents a log entry
 * used in log views
 */
public class LogEntry {
    private int type;
    private String name;
    private String number;
    private String photoUri;
    private Date date;

    /**
     * photoUri stays null here, so BlockLogAdapter shows a letter tile for this entry.
     */
    public LogEntry(int type, Date date, String name, String number){
        this.date = date;
        this.name = name;
        this.number = number;
        this.type = type;
    }

    public LogEntry(int type, Date date, String name, String number, String photoUri){
        this.date = date;
        this.name = name;
        this.number = number;
        this.type = type;
        this.photoUri = photoUri;
    }

    public int getType(){
        return type;
    }

    public String getNumber(){
        return number;
    }

    public String getName(){
        return name;
    }

    public String getPhotoUri(){
        return photoUri;
    }

    public Date getDate(){
        return date;
    }




    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if(obj != null && obj.getClass() == this.getClass()) {
            final LogEntry new_object = (LogEntry) obj;

            // type and photoUri are ignored. date, name and number must be non-null on this side.
            if (this.date.equals(new_object.getDate()) && this.name.equals(new_object.getName()) && this.number.equals(new_object.getNumber())) {
                equal = true;
            }
        }

        return equal;
    }


}
