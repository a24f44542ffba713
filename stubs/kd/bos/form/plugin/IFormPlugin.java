/* Stand-in for the ERP platform: a plugin of a form (a marker here). */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
