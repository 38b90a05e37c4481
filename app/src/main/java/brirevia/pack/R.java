package brirevia.pack;

public final class R {
	private R() {
	}
}
