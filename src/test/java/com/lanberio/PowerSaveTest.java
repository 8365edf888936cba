package com.lanberio;

import static com.lanberio.Emulator.*;

import org.junit.Test;

import com.lanberio.account.AccountSettings;
import com.lanberio.ui.MainMenuScreen;
import com.lanberio.ui.ToolsForm;

/** Power save counts down after the idle time, a command resumes, and the countdown ends on the main menu. */
public class PowerSaveTest {

    @Test
    public void countdownResumesAndThenReturnsToTheMainMenu() throws Exception {
        AccountSettings.timeoutSeconds = 1;
        start();
        Navigator.showToolsScreen();
        ToolsForm tools = waitForScreen(ToolsForm.class);
        AccountSettings.appMode = 3;
        PowerSaveScreen.onUserActivity();
        waitForScreen(PowerSaveScreen.class);
        command("Resume");
        waitFor(() -> current() == tools, 5000);
        waitForScreen(PowerSaveScreen.class);
        waitFor(() -> current() instanceof MainMenuScreen, 40000);
    }
}
