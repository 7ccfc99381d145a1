package com.valvavio.FeelMyLoveMarathi.Model;

import android.support.v4.content.FileProvider;

/**
 * Subclassing gives this app its own provider class, so its authority does not clash with other
 * FileProviders.
 */
public class GenericFileProvider extends FileProvider {
    /*FileProvider can generate a content URI for a file,
     which informs other apps that they have permission to read from the URI.*/
}
