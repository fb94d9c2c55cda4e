/*
 * Builder gathers a name, description and URL, and build() stores them as given in a Thing.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in for Google Play services' app indexing Thing: a named page of the app. */
public class Thing {

	final String name;
	final String description;
	final Uri url;

	Thing(String name, String description, Uri url) {
		this.name = name;
		this.description = description;
		this.url = url;
	}

	public static final class Builder {

		private String name;
		private String description;
		private Uri url;

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setUrl(Uri url) {
			this.url = url;
			return this;
		}

		public Thing build() {
			return new Thing(name, description, url);
		}
	}
}
