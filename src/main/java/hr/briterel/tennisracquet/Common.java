package hr.briterel.tennisracquet;

public class Common
{
	// length of the x, y, z vector of a sensor event
	public static float magnitude(float[] values)
	{
		return (float)Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
	}
}
