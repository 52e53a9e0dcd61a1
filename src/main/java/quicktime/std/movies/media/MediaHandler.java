package quicktime.std.movies.media;

import quicktime.std.comp.Component;

/** The media handler of a media; the media owns it. */
public class MediaHandler extends Component {
	/**
	 * Made only within this package; owner is the media.
	 */
	MediaHandler(int id, Object owner) {
		super(id, owner);
	}
}
