// Stand-in for the push service SDK's alias callback (cn.jpush.android.api.TagAliasCallback).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** code 0 means the alias was set; any other code is a failure. */
	void gotResult(int code, String alias, Set<String> tags);
}
