/*
 * Pairs an int value with a String label, both public.
 */
package step.forward.volume.booster;

public class ValueLabel {
	public int value;
	public String label;
	public ValueLabel(int setValue, String setLabel){
		value = setValue;
		label = setLabel;
	}
}
