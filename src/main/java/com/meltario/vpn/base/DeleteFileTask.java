package com.meltario.vpn.base;

import java.io.File;

/**
 * Task that deletes a file from the service's file storage.
 */
class DeleteFileTask implements Runnable {

    final KnoxService service;
    final String fileName;

    DeleteFileTask(KnoxService svc, String name) {
        service = svc;
        fileName = name;
    }

    @Override
    public void run() {
        // getFileStreamPath resolves the name inside the app's private files directory. A missing
        // file is left alone.
        File file = service.getBaseContext().getFileStreamPath(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
}
