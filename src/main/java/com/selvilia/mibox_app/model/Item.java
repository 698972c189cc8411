/*
 * Describes one list entry through strings and a time fixed at construction, plus a page and a
 * selection flag that can change, and carries it between components as a Parcel. writeToParcel and
 * the Parcel constructor write and read the same nine fields in the same order, and any change to
 * the fields must keep the two in step. Comparators supplies a sort by name, then by time.
 */
package com.selvilia.mibox_app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

/**
 * One entry of the file lists: a scanned file, or a job folder shown through its first file.
 * type is 12 for JPEG, 11 for PDF, 13 for TIFF and 404 for anything else.
 */
public class Item implements Parcelable {

    private String name;
    private String data;
    private String date;
    private String path;
    private String image;
    private long time;
    private int type;
    /**
     * The public constructor does not set this, so it starts at 0 until setPage is called.
     */
    private int page;
    /**
     * Starts false; it travels through the Parcel as the int 1 or 0.
     */
    private boolean selected;

    public Item(String name, String data, String date, String path, String image, long time, int type) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
        this.time = time;
        this.type = type;
    }

    /**
     * Must read in exactly the order writeToParcel writes, or values land in the wrong fields.
     */
    private Item(Parcel in) {
        name = in.readString();
        data = in.readString();
        date = in.readString();
        path = in.readString();
        image = in.readString();
        time = in.readLong();
        type = in.readInt();
        page = in.readInt();
        // Any non-zero int reads back as selected.
        selected = in.readInt() != 0;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        // 0: the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(data);
        dest.writeString(date);
        dest.writeString(path);
        dest.writeString(image);
        dest.writeLong(time);
        dest.writeInt(type);
        dest.writeInt(page);
        dest.writeInt(selected ? 1 : 0);
    }

    /**
     * The Parcelable system finds this field by its name, CREATOR, to rebuild Items and arrays of
     * them.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public static class Comparators {
        /**
         * Ascending by name, then by modification time for equal names.
         */
        public static final Comparator<Item> NAME_AND_TIME = new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                // compareTo is case-sensitive, so "B" sorts before "a"; a null name throws
                // NullPointerException.
                int result = lhs.name.compareTo(rhs.name);
                if (result != 0) {
                    return result;
                }
                // Compares the longs explicitly instead of subtracting them, since a difference
                // cast to int could overflow and flip the sign.
                return lhs.time < rhs.time ? -1 : (lhs.time == rhs.time ? 0 : 1);
            }
        };
    }
}
