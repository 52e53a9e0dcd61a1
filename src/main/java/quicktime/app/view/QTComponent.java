package quicktime.app.view;

import java.awt.Component;
import java.awt.Dimension;

import quicktime.QTException;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGVideoChannel;

/** An AWT component that shows a movie, a movie with its controller, an image or a capture; QTFactory makes it. */
public interface QTComponent {
	/**
	 * The AWT component to add to a container, as Example does with a Frame.
	 */
	Component asComponent();

	Movie getMovie();

	void setMovie(Movie movie) throws QTException;

	MovieController getMovieController();

	void setMovieController(MovieController mc) throws QTException;

	GraphicsImporter getImage();

	void setImage(GraphicsImporter gi) throws QTException;

	void setSGChannel(SGVideoChannel channel) throws QTException;

	/** The size the content asks for, within the component's minimum and maximum size. */
	Dimension getBestSize();
}
