/*
 * Downloads a URL into a local file and can check the result against an expected hash before
 * putting it in place. download streams the response in 1 KB chunks and reports problems through
 * the LoaderAPI, returning false instead of throwing. downloadWithChecksum first writes to a
 * ".tmp" file beside the destination, passes it to HashUtils.verifyChecksum, and replaces the
 * destination only when that check succeeds.
 */
package com.nordanor.vizzory.download;

import com.nordanor.vizzory.api.LoaderAPI;
import com.nordanor.vizzory.utils.HashUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class FileDownloader {
    private final LoaderAPI api;

    public FileDownloader(LoaderAPI api) {
        this.api = api;
    }

    public boolean download(String urlString, File destination) {
        api.info("Descargando actualización desde: " + urlString);
        
        try (BufferedInputStream in = new BufferedInputStream(new URL(urlString).openStream());
             FileOutputStream fileOutputStream = new FileOutputStream(destination)) {
            
            byte dataBuffer[] = new byte[1024];
            int bytesRead;
            // read returns -1 at end of stream; only bytesRead bytes are written because the last
            // chunk can be shorter than the buffer.
            while ((bytesRead = in.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                fileOutputStream.write(dataBuffer, 0, bytesRead);
            }
            return true;
        } catch (IOException e) {
            api.error("Error al descargar el archivo: " + e.getMessage());
            return false;
        }
    }

    public boolean downloadWithChecksum(String urlString, File destination, String expectedHash) {
        File temp = new File(destination.getPath() + ".tmp");
        if (download(urlString, temp)) {
            if (HashUtils.verifyChecksum(temp, expectedHash)) {
                api.info("¡Verificación de integridad exitosa!");
                // File.renameTo can fail when the target exists on some platforms, so the old file
                // is removed first.
                destination.delete();
                return temp.renameTo(destination);
            } else {
                api.error("¡ERROR! El archivo descargado está corrupto o fue modificado.");
                temp.delete();
                return false;
            }
        }
        return false;
    }
}
