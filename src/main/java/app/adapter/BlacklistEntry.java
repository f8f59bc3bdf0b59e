/*
 * Holds one contact's name, phone number and optional photo URI for the list adapters. Two entries
 * are equal when name and phone match, and the adapters' remove methods rely on that through
 * List.remove.
 */
package app.adapter;

/**
 * Object representing a single contact
 * used in the various views
 */
public class BlacklistEntry {
    private String name;
    private String phone;
    private String photoUri;

    /**
     * Leaves photoUri null, so the adapters draw a letter tile for this entry instead of a photo.
     */
    public BlacklistEntry(String name, String phone){
        this.name = name;
        this.phone = phone;
    }

    public BlacklistEntry(String name, String phone, String photoUri){
        this.name = name;
        this.phone = phone;
        this.photoUri = photoUri;
    }

    public String getPhone(){
        return phone;
    }

    public String getName(){
        return name;
    }

    public String getPhotoUri(){
        return photoUri;
    }



    @Override
    public boolean equals(Object obj) {
        boolean equal = false;

        if(obj != null && obj.getClass() == this.getClass()) {
            final BlacklistEntry new_object = (BlacklistEntry) obj;

            if (this.name.equals(new_object.getName()) && this.phone.equals(new_object.getPhone())) {
                equal = true;
            }
        }

        return equal;
    }

}
