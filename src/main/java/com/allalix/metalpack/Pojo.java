package com.allalix.metalpack;

import java.io.File;

/**
 * One ROM of the list: its display name and its file under metalroms/roms.
 */
public class Pojo {
    private final String name;
    private final File file;

    public Pojo(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
