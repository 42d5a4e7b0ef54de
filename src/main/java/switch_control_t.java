/**
 * Lists who drives switching; the tester only checks for switch_control_computer.
 */
enum switch_control_t
{
	switch_control_tester_VICL,
	switch_control_tester_RS232,
	switch_control_tester_TCPIP,
	switch_control_tester_internal,
	switch_control_computer
}
