/*
 * Subclasses androidx FileProvider with no added members, so it inherits all of FileProvider's
 * behaviour unchanged while having a class name of its own.
 */
package jp.co.lanrano.android.app.quick;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
