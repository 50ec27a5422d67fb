/*
 * Shared int codes and string keys with no behaviour of their own. The recorder screen, the
 * recordings list and the player all read these same values, so changing one here changes it for
 * every screen that sends or receives it.
 */
package com.tool.power.recoder.audio.voice.hz.common;

/**
 * UI state codes of the recorder screen, option ids of the recordings list and the local
 * broadcast actions and extras that join the screens.
 */
public class AppConstants {
    /**
     * No two of the int codes below share a value, across both groups, so a state code and an
     * option id are never confused.
     */
    public static final int CODE_RECORD_INIT = 1;
    public static final int CODE_RECORDING_START = 2;
    public static final int CODE_RECORDING_STOP = 3;
    public static final int CODE_MEDIA_PLAYING = 4;
    public static final int CODE_MEDIA_STOPED = 5;
    public static final int CODE_MENU_RENAME_FILE = 6;
    public static final int CODE_MENU_DELETE_FILE = 9;

    public static final int OPTION_RENAME_FILE = 7;
    public static final int OPTION_SEND_FILE = 8;
    public static final int OPTION_DELETE_FILE = 12;

    public static final String deleteFileAction = "com.tool.power.recoder.audio.voice.hz.action.FILE_CHANGED";
    public static final String modifyFileNewNameAction = "new_file_name";
    public static final String playerMenuChooseAction = "com.tool.power.recoder.audio.voice.hz.action.PLAYER_MENU";
    public static final String actionMenuChooseAction = "menu_option";
    public static final String mediaChangeChooseAction = "com.tool.power.recoder.audio.voice.hz.action.MEDIA_CHANGED";
    public static final String putExtractMediaChangeChooseValue = "media_change";
    public static final String putExtractMediaFileLoaded = "media_loaded";
}
