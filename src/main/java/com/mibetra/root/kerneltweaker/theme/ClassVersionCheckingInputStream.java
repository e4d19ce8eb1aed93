/*
 * Deserializes objects while tolerating serialVersionUID mismatches. For each class descriptor
 * read from the stream, it looks up the class of the same name locally. If that class loads and
 * its UID differs from the stream's, the local descriptor is returned in place of the stream's, so
 * reading proceeds against the local class layout. Otherwise the stream descriptor is passed
 * through unchanged.
 */
package com.mibetra.root.kerneltweaker.theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ClassVersionCheckingInputStream extends ObjectInputStream {

	public ClassVersionCheckingInputStream(InputStream in) throws IOException {
		super(in);
	}

	protected ObjectStreamClass readClassDescriptor()
			throws IOException, ClassNotFoundException {
		ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

		Class<?> localClass;
		try {
			localClass = Class.forName(resultClassDescriptor.getName());
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded here keeps the stream descriptor, and the
			// ObjectInputStream base class handles that case later.
			return resultClassDescriptor;
		}

		ObjectStreamClass localClassDescriptor = ObjectStreamClass
				.lookup(localClass);
		if (localClassDescriptor != null) {
			final long localSUID = localClassDescriptor.getSerialVersionUID();
			final long streamSUID = resultClassDescriptor.getSerialVersionUID();
			if (streamSUID != localSUID) {
				return localClassDescriptor;
			}
		}

		return resultClassDescriptor;
	}
}
