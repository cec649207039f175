package net.rendavo.yawmalqiyamah.mohamadalarefe;

final class Podcast31356$15 implements StreamInfoTask.ResolveListener {
	final Podcast31356 outer;
	private final AudioItem item;

	Podcast31356$15(Podcast31356 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String e, int status) {
		// Only status -3 and -1 store the message. Other errors are ignored here.
		if ((status == -3) || (status == -1)) {
			outer.resolveErrorMessage = e;
		}
	}

	@Override
	public final void onResolved(ResolveResult result) {
		// The resolved result is handed back to the outer instance together with the item.
		Podcast31356.access$2700(outer, item, result);
	}
}
