/**
 * Holds how a switch is reached and described: interface type, model name, a relay count that
 * every constructor sets to 64, and a two-element string array. The no-argument constructor
 * defaults to RS-232 and "948i". The third constructor copies only the first two entries and needs
 * at least two.
 */
class SwitchSettings
{
	InterfaceFactory.physical_interface_t pc_interface;
	String               model;
	int                  num_relays;
	String               isettings[];

	public SwitchSettings()
	{
		pc_interface = InterfaceFactory.physical_interface_t.physical_rs232;
		model        = "948i";
		num_relays   = 64;
		isettings    = new String[] {"", ""};
	}

	public SwitchSettings(InterfaceFactory.physical_interface_t pi, String model_name)
	{
		pc_interface = pi;
		model        = model_name;
		num_relays   = 64;
		isettings    = new String[] {"", ""};
	}
	
	public SwitchSettings(InterfaceFactory.physical_interface_t pi, String model_name, final String settings[])
	{
		pc_interface = pi;
		model        = model_name;
		num_relays   = 64;
		isettings    = new String[] {settings[0], settings[1]};
	}
}
