/*
 * Task whose a_ runs two static calls on f in turn.
 */
package com.igexin.push.core.e;

public final class f$28 extends com.igexin.push.a.d
{
	final f owner;

	public f$28(f outer)
	{
		super();
		owner = outer;
	}

	@Override
	public final void a_() throws Exception
	{
		f.a();
		// Passes the inherited d_3 field.
		f.access$4500(d_3);
	}
}
