package com.obnefen.etkamobile.data.model.catalog.illustrationlist;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One illustration entry. The constructor starts every list and string empty rather than null, so
 * the join and block methods work on a fresh object.
 */
public class Illustration implements Serializable {
    private List<String> description;
    private List<String> name;
    private List<String> model;
    private String btref;
    private String normalizedBt;
    private List<String> notice;
    private String imgUrl;

    private boolean selected;


    public Illustration() {
        description = new ArrayList<>();
        name = new ArrayList<>();
        model = new ArrayList<>();
        notice = new ArrayList<>();
        btref = "";
        normalizedBt = "";
        imgUrl = "";
    }

    public List<String> getModel() {
        return model;
    }

    public List<String> getDescription() {
        return description;
    }


    /**
     * Every line gets a trailing newline, e.g. ["A","B"] gives "A\nB\n". The joined getters give
     * "A\nB". An empty list gives "".
     */
    public String getDescriptionAsBlock(){
        StringBuilder sb = new StringBuilder();

        for (String s : description) {
            sb.append(s);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the notice list itself, so changes by the caller show here.
     */
    public List<String> getRemark() {
        return notice;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getBtref() {
        return btref;
    }

    public String getNormalizedBt() {
        return normalizedBt;
    }

    public List<String> getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getNameJoined(){
        return TextUtils.join("\n", name);
    }

    public String getNoticeJoined(){
        return TextUtils.join("\n", notice);
    }

    public String getModelJoined(){
        return TextUtils.join("\n", model);
    }
}
