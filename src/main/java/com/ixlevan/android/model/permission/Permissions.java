/*
 * Holds a Permission, its EffectiveRole and a scope string, each with plain accessors. The fields
 * are package-private, so classes in this package can reach them directly. toString embeds the
 * nested objects' own toString output and quotes the scope.
 */
package com.ixlevan.android.model.permission;

public class Permissions {

	Permission permission;
	EffectiveRole effectiveRole;
	String scope;
	
	public Permission getPermission() {
		return permission;
	}

	public void setPermission(Permission permission) {
		this.permission = permission;
	}

	public EffectiveRole getEffectiveRole() {
		return effectiveRole;
	}

	public void setEffectiveRole(EffectiveRole effectiveRole) {
		this.effectiveRole = effectiveRole;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	public String toString() {
		return "Permissions{" +
				"permission=" + permission +
				", effectiveRole=" + effectiveRole +
				", scope='" + scope + '\'' +
				'}';
	}
}
