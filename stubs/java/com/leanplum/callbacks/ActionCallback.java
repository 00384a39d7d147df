// Stand-in for Leanplum's action callback.
package com.leanplum.callbacks;

import com.leanplum.ActionContext;

public abstract class ActionCallback
{
	public abstract boolean onResponse(ActionContext context);
}
