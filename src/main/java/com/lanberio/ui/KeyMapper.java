package com.lanberio.ui;

public final class KeyMapper {
    /**
     * Perform a key to action translation.
     *
     * @param keycode Key code to translate from.
     * @return Normalized player key action, or -1 for an unmapped key.
     */
    public static int keyToAction(int keycode) {
        int action = -1;

        switch (keycode) {
            case 82 :
                action = 1;

                break;
            case 83 :
                action = 5;

                break;
            case 94 :
                action = 3;

                break;
            case 93 :
                action = 4;

                break;
            case 89 :
            case 90 :
            case 88 :
            case 92 :
                action = 2;

                break;
        }

        return action;
    }
}
