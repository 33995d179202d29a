/*
 * Plain holder pairing a photo's file path with a comment, with no checks on either value.
 */
package elvotia.com.core.model;

public class Photo {

    private String filepath;
    private String comment;

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
