package app.res;

public abstract class ResourceIds {
	public final static int themeResId;
	
	static {
		themeResId = 2131951661;
	}
}
